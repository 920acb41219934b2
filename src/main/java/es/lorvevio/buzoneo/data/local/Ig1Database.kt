/*
 * Room database holding both upload queues, built once per process and shared through the
 * companion.
 */
package es.lorvevio.buzoneo.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [QueuedEvent::class, QueuedGpsPoint::class],
    version = 1,
    exportSchema = false
)
abstract class Ig1Database : RoomDatabase() {
    abstract fun dao(): Ig1Dao

    companion object {
        @Volatile
        private var instance: Ig1Database? = null

        /**
         * The volatile read skips the lock once built. A schema version change recreates the file,
         * dropping any queued rows instead of migrating them.
         */
        fun get(context: Context): Ig1Database = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context,
                Ig1Database::class.java,
                "ig1_buzoneo.db"
            ).fallbackToDestructiveMigration().build().also { instance = it }
        }
    }
}
