/*
 * Shows a list of saved payment methods, then one extra trailing row that starts adding a new
 * method, and tracks which saved method the user has picked. getItemCount adds one slot past the
 * data. getItemViewType marks that slot as the new-entry type, and onCreateViewHolder inflates a
 * different layout for it. onBindViewHolder fills saved rows through DonorHolder.bindFund, draws a
 * check mark on the row that matches the selected index, and reports taps to the listener. setData
 * swaps in a fresh response and redraws every row.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.remote.model.response.DonatePayment
import net.fenvidor.c4p.data.remote.model.response.PaymentsResponse

class PaymentAdapter(
    var dataPayments: PaymentsResponse?,
    var listener: ListenerPaymentAdapter
) : RecyclerView.Adapter<PaymentAdapter.DonorHolder>() {

    /**
     * View type for saved payment rows; getItemViewType returns it for every index inside the data
     * list.
     */
    private var TYPE_NORMAL = 0
    /**
     * View type for the single trailing row, whose index equals the data size.
     */
    private val TYPE_NEW = 1

    /**
     * Index of the selected saved method, or -1 when none is selected; no row has index -1, so
     * every check mark then shows off. setData leaves this value unchanged.
     */
    var position = -1

    /**
     * dataPayments must be non-null here or the !! throws; when its list is null nothing is bound,
     * and getItemCount returns 0 in that case anyway.
     */
    override fun onBindViewHolder(holder: DonorHolder, position: Int) {
        if (dataPayments!!.data != null) {
            if (position < dataPayments!!.data!!.size) {
                holder.bindFund(dataPayments!!.data!![position])
                // The check icon is set in both branches because a recycled holder would otherwise
                // keep the icon from a previous bind.
                if (this.position == position) {
                    holder.itemView.findViewById<ImageView>(R.id.ivCheckCard)
                        .setImageResource(R.drawable.ic_check_filter_on)
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.ivCheckCard)
                        .setImageResource(R.drawable.ic_check_filter_off)
                }
                // The click keeps the position of this bind, and notifyDataSetChanged rebinds
                // every visible row so the old check turns off and the new one turns on. Example:
                // rows 0 to 2 with 1 selected; tapping row 2 sets position to 2, and after the
                // rebind row 1 shows off and row 2 shows on.
                holder.itemView.setOnClickListener {
                    this.position = position
                    notifyDataSetChanged()
                    // The listener is told only after the selection index has been updated.
                    listener.onClickItem(dataPayments!!.data!![position])
                }
            } else {
                // The trailing item opens the "add new payment" flow
                holder.itemView.setOnClickListener {
                    listener.onClickItemNew()
                }
            }
        }
    }

    /**
     * Example: three saved methods give 4 rows, with indexes 0 to 2 saved and 3 the add-new row. A
     * null list gives 0 rows, so even the add-new row is hidden.
     */
    override fun getItemCount(): Int {
        return if (dataPayments?.data != null) {
            dataPayments?.data?.size!! + 1
        } else {
            0
        }
    }

    /**
     * viewType comes from getItemViewType, and any value other than TYPE_NORMAL gets the add-new
     * layout. Both layouts share DonorHolder, and bindFund is called only for saved rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DonorHolder {
        return DonorHolder(
            LayoutInflater.from(parent.context).inflate(
                if (viewType == TYPE_NORMAL) {
                    R.layout.item_payment
                } else {
                    R.layout.item_payment_new
                }, parent, false
            )
        )
    }

    /**
     * A null response or null list counts as size 0, so every index is then the add-new type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < (dataPayments?.data?.size ?: 0)) {
            TYPE_NORMAL
        } else {
            TYPE_NEW
        }
    }

    /**
     * A null argument keeps the current response but still redraws all rows.
     */
    fun setData(_dataPayments: PaymentsResponse?) {
        if (_dataPayments != null) {
            dataPayments = _dataPayments
        }
        notifyDataSetChanged()
    }

    /**
     * Holds one row view and looks up its child views by id on each bind.
     */
    class DonorHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Only a type of exactly "CARD" takes the card path; any other type, null included, is
         * shown as a bank account.
         */
        fun bindFund(payment: DonatePayment) {
            if (payment.type == "CARD") {
                itemView.findViewById<TextView>(R.id.tvBrandName).text = "CARD"
                // Example: brand "visa" with last4 "4242" gives "VISA **** 4242", and a missing
                // brand gives "No Brand **** 4242".
                itemView.findViewById<TextView>(R.id.tvName).text =
                    "${payment.payment_info?.brand?.toUpperCase() ?: "No Brand"} **** ${payment.payment_info?.last4 ?: ""}"
                // The brand is upper-cased before matching, so a lower-case brand still finds its
                // icon. Each branch sets both visibilities because recycled views keep whatever a
                // previous bind set.
                when (payment.payment_info?.brand?.toUpperCase()) {
                    "VISA" -> {
                        itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_card_visa
                            )
                        )
                    }
                    "MASTERCARD" -> {
                        itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_card_mastercard
                            )
                        )
                    }
                    "AMERICAN EXPRESS" -> {
                        itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_card_american_express
                            )
                        )
                    }
                    "UNIONPAY" -> {
                        itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_card_unionpay
                            )
                        )
                    }
                    "DINERS CLUB" -> {
                        itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_card_diners_club
                            )
                        )
                    }
                    "JCB" -> {
                        itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_card_jcb
                            )
                        )
                    }
                    "DISCOVER" -> {
                        itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_card_discover
                            )
                        )
                    }
                    else -> {
                        // For an unknown or null brand the icon is hidden and the "CARD" label set
                        // above shows instead.
                        itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.VISIBLE
                    }
                }
                // Card rows take the card description string; bank rows below take the bank one.
                itemView.findViewById<TextView>(R.id.tvDesc).text =
                    itemView.context.getString(R.string.donation_content_card_popup)
            } else {
                // Same masked format as cards, but a missing brand becomes empty, e.g. " ****
                // 6789".
                itemView.findViewById<TextView>(R.id.tvName).text =
                    "${payment.payment_info?.brand?.toUpperCase() ?: ""} **** ${payment.payment_info?.last4 ?: ""}"
                // The label text is set even though the label is hidden just below, so only the
                // bank icon shows.
                itemView.findViewById<TextView>(R.id.tvBrandName).text = "BANK"
                itemView.findViewById<ImageView>(R.id.ivBrand).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvBrandName).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_bank_account
                    )
                )
                itemView.findViewById<TextView>(R.id.tvDesc).text =
                    itemView.context.getString(R.string.donation_content_bank_popup)
            }
        }
    }

}
