package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import si.fenrelor.next.core.database.entity.UserEntity
import si.fenrelor.next.core.model.PosUser

internal class UsersFlow(
    private val source: Flow<List<UserEntity>>,
) : Flow<List<PosUser>> {
    /**
     * The source is collected only while a caller collects this flow, once per caller.
     */
    override suspend fun collect(collector: FlowCollector<List<PosUser>>) {
        source.collect(UsersCollector(collector))
    }
}
