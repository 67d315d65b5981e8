package de.softquadrat.datasqill.modules;

/**
 * Stand-in for the host framework's answer of a module, written as JSON.
 */
public class datasqillTransformationAnswer {

    private Long requestId;
    private Long errorCode;
    private String module;
    private String errorMessage;
    private Long rowsProcessed;
    private String warningMessage;
    private Long returnCode;
    private String output;
    private String log;

    public datasqillTransformationAnswer(Long requestId, Long errorCode, String module, String errorMessage, Long rowsProcessed,
                                        String warningMessage, Long returnCode, String output, String log) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.module = module;
        this.errorMessage = errorMessage;
        this.rowsProcessed = rowsProcessed;
        this.warningMessage = warningMessage;
        this.returnCode = returnCode;
        this.output = output;
        this.log = log;
    }

    public void setRowsProcessed(int rowsProcessed) {
        this.rowsProcessed = (long) rowsProcessed;
    }

    public void setErrorCode(Long errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
