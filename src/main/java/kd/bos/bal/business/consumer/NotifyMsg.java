/*
 * Identifies one consumer notification by database route, app, bal and type, where the type is one
 * of TX, AS or AQ. Any other type is turned into TX by checkType. equals and hashCode use only
 * these four fields, so a Set merges duplicate notifications while the shared counter and the
 * last-receive time stay outside identity. buildNotifyMsg turns configuration records into the set
 * of messages: records of type "2" give a TX message, plus one more for the bal's own entity
 * database, and records of type "1" give an AQ and an AS message. getDLockKey and isOverTime give
 * callers a lock name and a staleness test.
 */
package kd.bos.bal.business.consumer;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 消息通知对象
 */
public class NotifyMsg implements Serializable {

    private static final long serialVersionUID = -5008072344421915209L;
    public static final int NOTIFY_TX = 1;
    public static final int NOTIFY_AS = 2;
    public static final int NOTIFY_AQ = 3;

    private String dbKey;
    private String appId;
    private String bal;
    /**
     * 消息总数，用于统计
     */
    private AtomicInteger counter;
    /**
     * 记录时间用于判断多久没有收到消息，决定分布式锁是否失效
     */
    private volatile long time;
    private int notifyType;

    public NotifyMsg(String dbKey, String appId, String bal, int notifyType) {
        this.dbKey = dbKey;
        this.appId = appId;
        this.bal = bal;
        this.notifyType = notifyType;
        checkType();
    }

    private void checkType() {
        // Any value other than AS or AQ, such as 0 or 5, becomes NOTIFY_TX.
        if (notifyType != NOTIFY_AS && notifyType != NOTIFY_AQ) {
            notifyType = NOTIFY_TX;
        }
    }


    /**
     * 生成锁的名称
     */
    String getDLockKey() {
        // Example: bal "b1", dbKey "d1" and type AQ give "b1_d1_aq". Each type has its own suffix,
        // so each type of the same bal and database gets a separate lock.
        return bal + "_" + dbKey + (notifyType == NOTIFY_AS ? "_as" : (notifyType == NOTIFY_AQ ? "_aq" : "_tx"));
    }

    /**
     * 是否超时了
     *
     * @param expire 超时毫秒数
     */
    public boolean isOverTime(long expire) {
        // time starts at 0, so before the first setTime this returns true for any expire smaller
        // than the current epoch milliseconds.
        return System.currentTimeMillis() - this.time > expire;
    }

    /**
     * 设置最后一次接收到消息的时间
     */
    public void setTime() {
        this.time = System.currentTimeMillis();
    }

    public NotifyMsg setCounter(AtomicInteger counter) {
        this.counter = counter;
        return this;
    }

    public AtomicInteger getCounter() {
        return counter;
    }

    public static Collection<NotifyMsg> buildNotifyMsg(DynamicObject[] occDbInfos) {
        Set<NotifyMsg> msgs = new HashSet<>(8);
        // One bad record or metadata lookup ends the loop, and the messages built up to then are
        // still returned.
        try {
            Map<String, String> balAppMap = new HashMap<>(8);
            for (DynamicObject data : occDbInfos) {
                String db = data.getString("db");
                String app = data.getString("app");
                String bal = data.getString("bal.id");
                String type = data.getString("type");
                if ("2".equals(type)) {
                    //发消息通知异步处理
                    msgs.add(new NotifyMsg(db, app, bal, NotifyMsg.NOTIFY_TX));
                    // If one bal appears in several type "2" records, the last app read wins for
                    // the extra message below.
                    balAppMap.put(bal, app);
                } else if ("1".equals(type)) {
                    //发消息 temp -> as
                    msgs.add(new NotifyMsg(db, app, bal, NotifyMsg.NOTIFY_AQ));
                    //发消息直接 as -> 总表
                    msgs.add(new NotifyMsg(db, app, bal, NotifyMsg.NOTIFY_AS));
                }
            }

            //每个账套对应的主实体数据库的消息通知
            for (Map.Entry<String, String> entry : balAppMap.entrySet()) {
                //获取账套部署的数据库路由
                MainEntityType balType = MetadataServiceHelper.getDataEntityType(entry.getKey());
                // The extra TX message targets the database route of the bal's own entity type,
                // not the occupancy database of the record.
                msgs.add(new NotifyMsg(balType.getDBRouteKey(), entry.getValue(), entry.getKey(), NotifyMsg.NOTIFY_TX));
            }
        } catch (Exception e) {
            BalLogUtil.saveError("NotifyMsg", null, "buildNotifyMsg", e);
        }

        return msgs;
    }


    public String getDbKey() {
        return dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBal() {
        return bal;
    }

    public int getNotifyType() {
        // Normalizes again before returning, so callers only ever see one of the three constants.
        checkType();
        return notifyType;
    }

    @Override
    public String toString() {
        return "NotifyMsg{" +
                "dbKey='" + dbKey + '\'' +
                ", appId='" + appId + '\'' +
                ", bal='" + bal + '\'' +
                ", notifyType=" + notifyType +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotifyMsg notifyMsg = (NotifyMsg) o;
        return notifyType == notifyMsg.notifyType &&
                Objects.equals(dbKey, notifyMsg.dbKey) &&
                Objects.equals(appId, notifyMsg.appId) &&
                Objects.equals(bal, notifyMsg.bal);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal messages hash alike in the HashSet
        // used by buildNotifyMsg.
        return Objects.hash(dbKey, appId, bal, notifyType);
    }
}
