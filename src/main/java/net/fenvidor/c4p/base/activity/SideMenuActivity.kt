/*
 * Wraps any subclass layout in a navigation drawer whose side menu lists icon and label pairs.
 * Subclasses call setContentView as usual. That call swaps in the drawer layout, nests their
 * layout inside it, and wires the menu list and the account button. A menu tap closes the drawer
 * and maps the row position to a Menu value. Back presses close an open drawer before falling
 * through to the default behaviour.
 */
package net.fenvidor.c4p.base.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.adapter.SideMenuAdapter

abstract class SideMenuActivity : BaseActivity(), DrawerLayout.DrawerListener {
    /**
     * Assigned only in setContentView, so openSideMenu or hideSideMenu called before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var drawerLayout: DrawerLayout

    /**
     * Row order here must match the position mapping in onItemClick, e.g. position 2 is
     * refer_friend and maps to ReferFriend.
     */
    private val menu = listOf(
        R.drawable.ic_my_campaigns to R.string.my_campaigns,
        R.drawable.ic_my_coupons to R.string.my_coupons,
        R.drawable.ic_refer_friend to R.string.refer_friend,
        R.drawable.ic_contact_us to R.string.contact_us,
    )

    fun signOut() {}

    enum class Menu {
        MyCampaigns, MyCoupons, ReferFriend, ContactUs
    }

    private fun sideMenuSelected(menu: Menu) {}

    override fun setContentView(layoutResID: Int) {
        // The drawer layout becomes the real root, and the layoutResID argument is inflated into
        // it below instead.
        super.setContentView(R.layout.activity_side_menu)

        drawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.addDrawerListener(this)
        // A transparent scrim leaves the content behind an open drawer undimmed.
        drawerLayout.setScrimColor(ContextCompat.getColor(this,
            android.R.color.transparent))

        // The requested layout is inflated into the side menu's content container
        val contentLayout = LayoutInflater.from(this).inflate(
            layoutResID,
            findViewById<FrameLayout>(R.id.sideMenuContainer),
            true
        )
        // With attachToRoot true, inflate returns the container, so these params land on
        // sideMenuContainer rather than the inflated child.
        contentLayout.layoutParams = CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // String resources are resolved to text once here, at setup.
        findViewById<ListView>(R.id.listView).adapter = SideMenuAdapter(
            this,
            R.layout.side_menu_item,
            menu.map { Pair(it.first, getString(it.second)) }
        )
        findViewById<ListView>(R.id.listView).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    view.isSelected = true
                    // The drawer closes before the selection is dispatched.
                    hideSideMenu()
                    // Positions outside 0 to 3 fall through and do nothing.
                    when (position) {
                        0 -> sideMenuSelected(Menu.MyCampaigns)
                        1 -> sideMenuSelected(Menu.MyCoupons)
                        2 -> sideMenuSelected(Menu.ReferFriend)
                        3 -> sideMenuSelected(Menu.ContactUs)
                    }
                }
            }

        findViewById<LinearLayout>(R.id.btnDeleteAccount).setOnClickListener {
            signOut()
        }
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // When the drawer is open, the first back press only closes it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    fun openSideMenu() {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    fun hideSideMenu() {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onDrawerOpened(drawerView: View) {}

    override fun onDrawerClosed(drawerView: View) {}

    override fun onDrawerStateChanged(newState: Int) {}
}
