/*
 * Maps the server's numeric result codes to named constants and back; every constant carries a
 * distinct integer, and fromCode does the reverse lookup.
 */
package app.storage;

public enum ErrorCode {
  None(0),
  ErrorCodeParseError(-1),
  DataSequenceError(4001),
  UnknownServerError(6000),
  ParameterError(6100),
  EmptyResultError(6103),
  MethodNotSupported(6104),
  DistributedLock(6600),
  SecureModeError(6800),
  SecureModeEmptyBodyError(6801),
  SecureModeClientTimeError(6802),
  SecureModeOTPError(6803),
  SecureModeSecureHashError(6804),
  ParameterIllegalAppid(6805),
  UpdateFunctionNotModified(6806),
  UserNotFound(6807),
  UserFoundButDuplicatedAndNeedDelayedRetry(6808),
  ActionTimeRetryLimitationReached(6809),
  RewardAlreadyDone(6810),
  RewardInProgressAndNeedDelayedRetry(6811),
  RewardAlreadyDoneButPossibleCheated(6812),
  QuestNotAvailable(6815),
  ParamaterIllegalLanguage(6816),
  QuestNotCleared(6817),
  QuestRewardTypeError(6818),
  QuestRewardDataError(6819),
  QuestNotFound(6820);

  private final int code;

  private ErrorCode(int iCode) {
    code = iCode;
  }

  /**
   * Scans values() in declaration order and returns the match, e.g. 6807 gives UserNotFound; any
   * unlisted code such as 1234 returns ErrorCodeParseError, so it cannot be told apart from a real
   * -1.
   */
  public static ErrorCode fromCode(int iCode) {
    for (ErrorCode errorCode : ErrorCode.values()) {
      if (errorCode.getCode() == iCode) {
        return errorCode;
      }
    }
    return ErrorCodeParseError;
  }

  public int getCode() {
    return code;
  }
}
