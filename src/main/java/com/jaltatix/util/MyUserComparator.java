package com.jaltatix.util;

import com.jaltatix.entity.User;

import java.util.Comparator;

// users in this group first, then online elsewhere, then offline; by name within each
public class MyUserComparator implements Comparator<User> {

    @Override
    public int compare(User a, User b) {
        if (a.getStatus() != b.getStatus()) {
            return b.getStatus() - a.getStatus();
        }
        String nameA = a.getName() == null ? "" : a.getName();
        String nameB = b.getName() == null ? "" : b.getName();
        return nameA.compareToIgnoreCase(nameB);
    }
}
