/*
 * Receives row taps, each with its participant and cached image URL, plus next-page requests from
 * ParticipantAdapter.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserParticipantItemList

interface ParticipantClickListener {
        fun onClickItem(data: FundraiserParticipantItemList, image: String?)
        fun scrollToLastItem()
    }
