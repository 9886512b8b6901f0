// Stand-in for Paper 1.21.1's com.destroystokyo.paper.profile.ProfileProperty: a name, a value and, when signed,
// its signature.
package com.destroystokyo.paper.profile;

public class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) { this(name, value, null); }

    /**
     * Null name or value pass here; Paper's constructor rejects both.
     */
    public ProfileProperty(String name, String value, String signature) {
        this.name = name; this.value = value; this.signature = signature;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public String getSignature() { return signature; }

    @Override
    public String toString() { return name + (signature == null ? " (unsigned) " : " (signed) ") + value; }
}
