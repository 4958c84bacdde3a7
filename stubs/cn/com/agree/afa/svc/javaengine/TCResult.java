package cn.com.agree.afa.svc.javaengine;

import java.util.List;

/** Stand-in for the AFA platform: what a technical component returns; status 1 is success. */
public class TCResult {
    private final int status;
    private final String errorCode;
    private final String errorMsg;
    private final List<?> outputParams;

    public TCResult(int status, String errorCode, String errorMsg, List<?> outputParams) {
        this.status = status;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.outputParams = outputParams;
    }

    public int getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<?> getOutputParams() {
        return outputParams;
    }
}
