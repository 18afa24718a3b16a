/*
 * Pairs four HTTP status names with their numeric response codes.
 */
package net.fenvidor.c4p.common

enum class HttpCode(val code: Int) {
    OK(code = 200),
    UNAUTHORIZED(code = 401),
    FORBIDDEN(code = 403),
    NOT_FOUND(code = 404)
}
