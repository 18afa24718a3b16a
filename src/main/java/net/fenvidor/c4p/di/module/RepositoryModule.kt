/*
 * Registers the data sources and repositories as Koin singletons, so every consumer shares one
 * instance of each.
 */
package net.fenvidor.c4p.di.module

import net.fenvidor.c4p.data.local.LocalDataSource
import net.fenvidor.c4p.data.local.LocalDataSourceImp
import net.fenvidor.c4p.data.remote.RemoteDataSource
import net.fenvidor.c4p.data.remote.RemoteDataSourceImp
import net.fenvidor.c4p.data.repository.BusinessRepository
import net.fenvidor.c4p.data.repository.FileRepository
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.data.repository.RepositoryImp
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.experimental.builder.create

val repositoryModule = module {

    // create builds the class by resolving its constructor arguments from the container, and bind
    // lets consumers request it by the interface type.
    single { create<LocalDataSourceImp>() }.bind<LocalDataSource>()
    single { create<RemoteDataSourceImp>() }.bind<RemoteDataSource>()

    single { create<RepositoryImp>() }.bind<Repository>()
    // With no bind, these two are injected only by their concrete class.
    single { create<BusinessRepository>() }
    single { create<FileRepository>() }
}
