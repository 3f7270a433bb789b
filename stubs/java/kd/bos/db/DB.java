package kd.bos.db;

import kd.bos.orm.EntityStore;

/** Stand-in for the platform's database access: ids from the store's one sequence. */
public class DB {

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = EntityStore.genLongId();
        }
        return ids;
    }
}
