/*
 * Declares nineteen glyph constants, with no fields or methods beyond name and order.
 */
package app.chanl.tv.ui

enum class Glyph {
    OK,
    UP_DOWN,
    LEFT_RIGHT,
    UP,
    DOWN,
    BACK,
    RESTART,
    LIVE,
    CC,
    INFO,
    STAR,
    SCHEDULE,
    QR,
    AUDIO,
    SOURCES,
    NEXT,
    PREV,
    CHECK,
    PLUS
}
