/*
 * Orders user DTOs by their award count, most awards first unless built as ascending. The same
 * flag picks the order-by clause and is reported by isAscending, so the in-memory sort and the
 * clause stay in step.
 */
package ru.briledex.orgstructure.award.rating.portlet.display.comparator;

import com.liferay.portal.kernel.util.OrderByComparator;

import ru.briledex.orgstructure.award.rating.portlet.dto.UserDTO;

public class UserDTOComparator extends OrderByComparator<UserDTO> {

    private static final long serialVersionUID = 2602441597165737058L;

    public static final String ORDER_BY_ASC = "User_.awardCount ASC";

    public static final String ORDER_BY_DESC = "User_.awardCount DESC";

    protected static final String[] ORDER_BY_FIELDS = { "awardCount" };

    private final boolean ascending;

    public UserDTOComparator() {
        // Descending is the default.
        this(false);
    }

    public UserDTOComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(UserDTO user1, UserDTO user2) {

        // Arguments are swapped for descending order: counts 3 and 5 give Integer.compare(5, 3) =
        // 1, so the user with 5 awards sorts first.
        int value = Integer.compare(user2.getAwardCount(), user1.getAwardCount());

        if (ascending) {
            // Replaces the descending result when ascending is set.
            value = Integer.compare(user1.getAwardCount(), user2.getAwardCount());
        }

        return value;
    }

    @Override
    public String getOrderBy() {
        return ascending ? ORDER_BY_ASC : ORDER_BY_DESC;
    }

    @Override
    public String[] getOrderByFields() {
        return ORDER_BY_FIELDS;
    }

    @Override
    public boolean isAscending() {
        return ascending;
    }
}
