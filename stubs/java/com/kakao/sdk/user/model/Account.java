// Stand-in for the Kakao SDK's account model (library not served here): the profile, email, gender and age range of a user.
package com.kakao.sdk.user.model;

public class Account {
    private final Profile profile;
    private final String email;
    private final String gender;
    private final String ageRange;

    public Account(Profile profile, String email, String gender, String ageRange) {
        this.profile = profile;
        this.email = email;
        this.gender = gender;
        this.ageRange = ageRange;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getAgeRange() {
        return ageRange;
    }
}
