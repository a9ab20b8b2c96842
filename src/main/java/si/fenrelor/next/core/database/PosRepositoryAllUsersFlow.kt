package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import si.fenrelor.next.core.database.entity.UserEntity
import si.fenrelor.next.core.model.PosUser

public class PosRepositoryAllUsersFlow(
    private val upstream: Flow<List<UserEntity>>,
) : Flow<List<PosUser>> {
    override suspend fun collect(collector: FlowCollector<List<PosUser>>) {
        // Each upstream list becomes one emitted list of the same size and order.
        upstream.collect { collector.emit(it.map(UserEntity::toDomain)) }
    }
}
