/*
 * Pairs an owner class name with a member name as a value usable as a map or set key; equality,
 * hash and the "owner.member" text all derive from those two strings.
 */
package com.zalviren.cover.model.member;

import java.util.Objects;

/** A field or method named by its owner's dotted class name and its own name. */
public final class QualifiedMember {
    public final String owner;
    public final String member;

    public QualifiedMember(final String owner, final String member) {
        this.owner = owner;
        this.member = member;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof QualifiedMember)) {
            return false;
        }
        final QualifiedMember other = (QualifiedMember) o;
        // Objects.equals lets either part be null without throwing.
        return Objects.equals(owner, other.owner) && Objects.equals(member, other.member);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, member);
    }

    @Override
    public String toString() {
        return owner + "." + member;
    }
}
