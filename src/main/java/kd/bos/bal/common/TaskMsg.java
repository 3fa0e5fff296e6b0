package kd.bos.bal.common;

import java.io.Serializable;

/**
 * Instances are serialized, so serialVersionUID must stay unchanged; otherwise data written
 * earlier can no longer be deserialized.
 */
public class TaskMsg implements Serializable {
    // 修复
    public static final String GROUP_REPAIR = "1";
    public static final String GROUP_RECORD_SPLIT = "2";
    public static final String GROUP_SPDATA_SPLIT = "3";
    public static final String GROUP_PER_RECORD_SPLIT = "4";

    /**
     * MODE_, OP_ and STATUS_ constants reuse the letters "A" to "F". A value alone does not show
     * which set it belongs to, so compare it only with constants from its own set.
     */
    public static final String MODE_RETRY = "A";
    public static final String MODE_GOON = "B";
    public static final String MODE_REPAIR = "C";
    public static final String MODE_CHECK_DETAIL = "D";

    public static final String OP_INCREMENT = "A";
    public static final String OP_FULL = "B";
    public static final String OP_BY_BILL_FS = "C";
    public static final String OP_BY_BAL_FS = "D";

    public static final String STATUS_CREATE = "A";
    public static final String STATUS_NOTIFY = "B";
    public static final String STATUS_HAS_DIFF = "C";
    public static final String STATUS_NO_DIFF = "D";
    public static final String STATUS_ERROR = "E";
    public static final String STATUS_SUCCESS = "F";

    public static final String RUN_STATUS_ING = "1";
    public static final String RUN_STATUS_OVER = "2";

    private static final long serialVersionUID = 282172916320796381L;

    private String appId;
    /** 检查任务ID */
    private long taskId;
    /** 任务分组。 */
    private String taskGroup;
    /** 是否推送成功。 */
    private boolean pubSuccess;
    /** 策略。 */
    private String mode;

    /**
     * A null group reads as GROUP_REPAIR. The field itself, and toString, can still show null.
     */
    public String getTaskGroup() {
        return this.taskGroup == null ? GROUP_REPAIR : this.taskGroup;
    }

    /**
     * Returns this so calls can be chained.
     */
    public TaskMsg setTaskGroup(String taskGroup) {
        this.taskGroup = taskGroup;
        return this;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * A null mode reads as MODE_RETRY. setType and the constructor both write this same field.
     */
    public String getMode() {
        return this.mode == null ? MODE_RETRY : mode;
    }

    public void setType(String type) {
        this.mode = type;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public TaskMsg(String appId, long taskId, String type) {
        super();
        this.appId = appId;
        this.taskId = taskId;
        this.mode = type;
    }

    public void setPubSuccess(boolean pubSuccess) {
        this.pubSuccess = pubSuccess;
    }

    public boolean isPubSuccess() {
        return pubSuccess;
    }

    @Override
    public String toString() {
        return "TaskMsg [appId=" + appId + ", taskId=" + taskId + ", taskGroup=" + taskGroup + ", type=" + mode + "]";
    }

}
