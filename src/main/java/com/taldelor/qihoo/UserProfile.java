package com.taldelor.qihoo;

import com.taldelor.qihoo.model.User;

/**
 * The signed-in user as the game API's Login answers it: the same id, nickname and avatar as a
 * cached chat user.
 */
public class UserProfile extends User {
}
