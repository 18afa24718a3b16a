package net.fenvidor.c4p.ui.activity.fundraisers.adapter

interface CommentListener {
    /**
     * Receives the position of the clicked comment.
     */
    fun onClickItem(pos:Int)

    /**
     * This action is scroll to the last item.
     */
    fun scrollToLastItem()
}
