package com.zentador.puliapp.utils.eventbus

/**
 * The kinds of CommonEvent.
 */
enum class EventType {
    /** Closes MainActivity, for example after logout. */
    FINISH_MAIN_ACTIVITY,

    /** The account was closed: MainActivity and SettingActivity close. */
    CloseAccount
}
