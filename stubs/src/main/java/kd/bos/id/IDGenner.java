// Stand-in for the host platform: time-encoded global ids, (millis since 2020-01-01 UTC) << 22 | sequence.
package kd.bos.id;

import java.util.Calendar;
import java.util.Date;

public class IDGenner {

    private static final long EPOCH = 1577836800000L;
    private static final int SEQ_BITS = 22;

    public IDGenner(int dataCenter, long worker) {
    }

    /** Smallest id of the given instant; DB.genGlobalLongIds builds its ids from it. */
    public static long minIdAt(long millis) {
        return (millis - EPOCH) << SEQ_BITS;
    }

    public Date getCreateTime(long id) {
        return new Date(EPOCH + (id >> SEQ_BITS));
    }

    public IDRange getIDRangeOfDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        day.add(Calendar.DATE, 1);
        return new IDRange(minIdAt(start), minIdAt(day.getTimeInMillis()) - 1);
    }
}
