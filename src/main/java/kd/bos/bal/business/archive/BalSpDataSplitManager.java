/*
 * Entry point for sparse-data split tasks. Archive info lookups go to SpDataSplitUtil, buildTask
 * hands work to a SpDataSplitTaskHandle on another executor so the caller does not wait, and
 * consumerTask processes a message synchronously with a fresh handle.
 */
package kd.bos.bal.business.archive;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;

public class BalSpDataSplitManager {

    public static final String SUB_SPDATA_SPLIT_TASK = "bal_spdata_split_task";

    public static final String SPDATA_SPLIT_TASK = "bal_spdata_split";

    /**
     * Single-name wrapper; returns null when the map has no entry for the name.
     */
    public static SpDataArchInfo getSpDataArchInfo(final String balName) {
        return getSpDataArchInfos(Collections.singletonList(balName)).get(balName);
    }

    public static Map<String, SpDataArchInfo> getSpDataArchInfos(final Collection<String> balNames) {
        return SpDataSplitUtil.getSpDataArchInfos(balNames);
    }

    public static void buildTask(final DynamicObject task) {
        BalPoolUtil.executeByOtherExecutor(() -> {
            new SpDataSplitTaskHandle().buildTask(task);
        });
    }

    public static void consumerTask(final TaskMsg msg) {
        new SpDataSplitTaskHandle().consumerTask(msg);
    }
}
