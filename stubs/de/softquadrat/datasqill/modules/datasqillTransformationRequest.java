package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.Action;

import java.util.List;

/**
 * Stand-in for the host framework's request that starts a module, read from JSON.
 */
public class datasqillTransformationRequest {

    private Long requestId;
    private String command;
    private Action action;
    private List<Object> variableList;
    private List<Object> triggerStatementList;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public List<Object> getVariableList() {
        return variableList;
    }

    public void setVariableList(List<Object> variableList) {
        this.variableList = variableList;
    }

    public List<Object> getTriggerStatementList() {
        return triggerStatementList;
    }

    public void setTriggerStatementList(List<Object> triggerStatementList) {
        this.triggerStatementList = triggerStatementList;
    }
}
