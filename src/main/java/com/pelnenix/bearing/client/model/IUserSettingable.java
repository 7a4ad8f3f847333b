/*
 * A setting row that reports whether the user, rather than the server, owns its value.
 */
package com.pelnenix.bearing.client.model;

/**
 * A setting row that says whether the user (rather than the server) owns it.
 */
public interface IUserSettingable {

    boolean getIsUserSetting();
}
