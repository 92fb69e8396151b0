/*
 * Wraps a portal User so templates can read an award count and a map of expando attribute values
 * alongside the user's own fields. Both extras come from the constructor or the setters and are
 * kept as the given references. Equality and hashing combine the wrapped user's equality with
 * these two fields.
 */
package ru.briledex.orgstructure.award.rating.portlet.dto;

import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserWrapper;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class UserDTO extends UserWrapper {
    private static final long serialVersionUID = 8464830179666341468L;
    private int awardCount;
    private Map<String, Serializable> valuesMapExpando;

    public UserDTO(final User user, final int awardCount, final Map<String, Serializable> valuesMapExpando) {
        super(user);
        this.awardCount = awardCount;
        this.valuesMapExpando = valuesMapExpando;
    }

    public int getAwardCount() {
        return awardCount;
    }

    public void setAwardCount(final int awardCount) {
        this.awardCount = awardCount;
    }

    public Map<String, Serializable> getValuesMapExpando() {
        return valuesMapExpando;
    }
    public void setValuesMapExpando(final Map<String, Serializable> valuesMapExpando) {
        this.valuesMapExpando = valuesMapExpando;
    }

    @Override
    public String toString() {
        // Name and count are joined with no separator, so "Ann Lee" with 3 awards gives "Ann
        // Lee3".
        return getFullName() + "" + awardCount;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        // Requiring the exact same class keeps a plain UserWrapper from ever equaling a UserDTO.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }
        final UserDTO userDTO = (UserDTO) object;
        return awardCount == userDTO.awardCount && Objects.equals(valuesMapExpando, userDTO.valuesMapExpando);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), awardCount, valuesMapExpando);
    }
}
