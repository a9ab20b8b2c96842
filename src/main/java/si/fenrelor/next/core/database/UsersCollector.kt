package si.fenrelor.next.core.database

import kotlinx.coroutines.flow.FlowCollector

import si.fenrelor.next.core.database.entity.UserEntity
import si.fenrelor.next.core.model.PosUser

internal class UsersCollector(
    private val downstream: FlowCollector<List<PosUser>>,
) : FlowCollector<List<UserEntity>> {
    override suspend fun emit(value: List<UserEntity>) {
        // Users keep the source order; unlike tax rates, nothing is sorted here.
        downstream.emit(value.map { it.toDomain() })
    }
}
