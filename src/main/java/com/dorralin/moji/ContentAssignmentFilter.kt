/*
 * Three filter choices by assignment: all items, grouped items, or unassigned items.
 */
package com.dorralin.moji

enum class ContentAssignmentFilter {
    ALL,
    GROUPED,
    UNASSIGNED
}
