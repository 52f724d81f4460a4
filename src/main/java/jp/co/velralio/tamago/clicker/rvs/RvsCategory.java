/*
 * Nine result categories, whose ordinals follow this declaration order.
 */
package jp.co.velralio.tamago.clicker.rvs;

public enum RvsCategory {
	
	RVS_INFO, RVS_VIDEO, RVS_AUDIO, RVS_PHONE, RVS_MAP,
	RVS_TWEET, RVS_EMAIL, RVS_PLACE, RVS_OTHER
}
