/*
 * Holds one shared constant: the localized no-network message, with the application name filled
 * in.
 */
package com.talmetra.ceui;

public interface SharedStrings {
	
	String NO_NETWORK = I18N.AppName_APP_NAME_WAS_UNABLE_TO_CONNECT_TO_THE_WEB_THIS_ERROR_HAPPENS_IF_YOU_ARE_NOT_CONNECTED_TO_THE_INTERNET_OR_ACCESS_THE_WEB_THROUGH_A_PROXY_SERVER_PLEASE_CONTACT_SUPPORT_IN_ORDER_TO_CONFIGURE_A_PROXY_SERVER.value("CityEngine");

}
