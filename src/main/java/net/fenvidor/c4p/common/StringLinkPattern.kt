package net.fenvidor.c4p.common

/**
 * Regex texts for telling YouTube, Facebook and other web links apart; the scheme is optional in
 * each.
 */
object StringLinkPattern {
    const val PATTERN_YOUTUBE = "(https?://)?(www\\.|m\\.)?(youtube\\.com/(watch\\?v=|embed/|shorts/)|youtu\\.be/)[\\w-]+\\S*"
    const val PATTERN_FACEBOOK = "(https?://)?(www\\.|m\\.|web\\.)?(facebook|fb)\\.com/\\S+"
    /**
     * YouTube and Facebook links match this pattern as well.
     */
    const val PATTERN_WEBSITE = "(https?://)?([\\w-]+\\.)+[a-zA-Z]{2,}(:\\d+)?(/\\S*)?"
}
