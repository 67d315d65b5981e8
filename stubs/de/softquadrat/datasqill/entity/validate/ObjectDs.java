package de.softquadrat.datasqill.entity.validate;

/**
 * Stand-in for the host framework's data object, such as a table on a server.
 */
public class ObjectDs {

    private Long objectId;
    private Long sqtsObjectTypeId;
    private Long serverId;
    private String objectName;
    private String objectOwner;
    private String objectDescription;

    private ObjectDs() {
    }

    public ObjectDs(Long objectId, Long sqtsObjectTypeId, Long serverId, String objectName, String objectOwner, String objectDescription) {
        this.objectId = objectId;
        this.sqtsObjectTypeId = sqtsObjectTypeId;
        this.serverId = serverId;
        this.objectName = objectName;
        this.objectOwner = objectOwner;
        this.objectDescription = objectDescription;
    }

    public Long getSqtsObjectTypeId() {
        return sqtsObjectTypeId;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjectOwner() {
        return objectOwner;
    }
}
