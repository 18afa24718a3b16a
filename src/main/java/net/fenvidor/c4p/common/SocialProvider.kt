/*
 * Maps each of two social providers to its lowercase name string.
 */
package net.fenvidor.c4p.common

enum class SocialProvider(val providerName: String) {
    FACEBOOK(providerName = "facebook"),
    GOOGLE(providerName = "google"),
}
