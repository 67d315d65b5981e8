package de.softquadrat.datasqill.entity.validate;

import java.util.List;

/**
 * Stand-in for the host framework's action: what a module does, with its attributes, sources and
 * targets.
 */
public class Action {

    private String actionName;
    private Long sqtsActionId;
    private String actionType;
    private String action;
    private String moduleName;
    private String moduleClass;
    private List<ActionAttribute> attributes;
    private List<ObjectDs> sources;
    private List<ObjectDs> targets;
    private Long executingHostId;

    private Action() {
    }

    public Action(String actionName, Long sqtsActionId, String actionType, String action, String moduleName, String moduleClass,
                  List<ActionAttribute> attributes, List<ObjectDs> sources, List<ObjectDs> targets) {
        this.actionName = actionName;
        this.sqtsActionId = sqtsActionId;
        this.actionType = actionType;
        this.action = action;
        this.moduleName = moduleName;
        this.moduleClass = moduleClass;
        this.attributes = attributes;
        this.sources = sources;
        this.targets = targets;
    }

    public String getActionName() {
        return actionName;
    }

    public Long getSqtsActionId() {
        return sqtsActionId;
    }

    /**
     * Returns the action text, such as the query of a load.
     */
    public String getAction() {
        return action;
    }

    public List<ActionAttribute> getAttributes() {
        return attributes;
    }

    public List<ObjectDs> getSources() {
        return sources;
    }

    /**
     * Returns the one target of the object type, or null when there is none or more than one.
     */
    public ObjectDs getSingleTargetObject(Long sqtsObjectTypeId) {
        ObjectDs found = null;
        for (ObjectDs target : targets) {
            if (target.getSqtsObjectTypeId().equals(sqtsObjectTypeId)) {
                if (found != null) {
                    return null;
                }
                found = target;
            }
        }
        return found;
    }

    public void setExecutingHostId(Long executingHostId) {
        this.executingHostId = executingHostId;
    }

    @Override
    public String toString() {
        return actionType + " " + actionName + " (" + moduleClass + "): " + action;
    }
}
