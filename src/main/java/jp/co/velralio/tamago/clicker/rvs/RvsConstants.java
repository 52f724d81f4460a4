/*
 * Final class with no members, so it defines nothing.
 */
package jp.co.velralio.tamago.clicker.rvs;

public final class RvsConstants {}
