/*
 * Converts between JSON text and Java objects with a new ObjectMapper on each call. Both methods
 * print any failure and then throw it unchanged through rethrow, so checked exceptions reach
 * callers without being declared.
 */
package app.support;

import java.io.StringWriter;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSONユーティリティ
 */
public class JsonUtil {

    /**
     * Stringを Mapに変更
     * @param jsonSource JSON文字列
     * @return Map
     */
    public static Map<String, Object> parseMap(String jsonSource) {

    	try {

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
            // The anonymous subclass keeps Map<String, Object> as a runtime type argument, which a
            // plain class literal cannot express.
            return mapper.readValue(jsonSource, new TypeReference<Map<String, Object>>() { });

		} catch (Exception e) {
			
			e.printStackTrace();
    		throw rethrow(e);
		}
    		
    	
    }

    /**
     * Objectを Stringに変更
     * @param object object
     * @return String
     */
    public static String toJson(Object object) {

    	ObjectMapper mapper;
		StringWriter stringWriter = null;

    	try {
            mapper = new ObjectMapper();
            stringWriter = new StringWriter();
    	    JsonGenerator gen = mapper.getFactory().createGenerator(stringWriter);
    	    mapper.writeValue(gen, object);

    	    // The generator is flushed before the writer is read so no buffered output is missing
    	    // from the result.
    	    gen.flush();
		    stringWriter.flush();

    		return stringWriter.toString();

    	} catch (Exception e) {
			
			e.printStackTrace();
    		throw rethrow(e);
		
		} finally {

			if (stringWriter != null) {
				try {
					stringWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }

    /**
     * 検査例外を宣言せずにそのまま再送出する
     * @param thrown 例外
     * @return 戻らない
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original exception is thrown as-is; the return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }

}
