/*
 * Gives the paging library a new DealDataSource each time it asks, always for the same repository
 * and business, such as after the old source is invalidated.
 */
package net.fenvidor.c4p.ui.businessdetail

import androidx.paging.DataSource

import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.data.repository.BusinessRepository

class DealDataSourceFactory(private val repository: BusinessRepository, private val business: Business)
    : DataSource.Factory<Int, Deal>() {

    override fun create(): DataSource<Int, Deal> = DealDataSource(repository, business)

}
