/*
 * Enumerates the kinds of related link the app tells apart; declaration order fixes each
 * constant's ordinal.
 */
package jp.co.velralio.tamago.clicker.model;

/**
 * List of related link types
 */
public enum LinkType {

    INFO,

    YOUTUBE,

    MULTIMEDIA,

    PHONE,

    MAP,

    TWEET,

    EMAIL,

    EXTERNAL,

    OTHER,

    SHOPPING,

    PDF,

    SMS,

    TWITTER,

    FACEBOOK,

    APPSTORE,

    PLAYSTORE,

    SAFARI;
};
