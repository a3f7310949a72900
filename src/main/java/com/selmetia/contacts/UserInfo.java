/*
 * One entry of the server's userinfo array, filled by ContactSync.parseUserInfo.
 */
package com.selmetia.contacts;

class UserInfo {
    String id;
    String username;
    String displayName;
}
