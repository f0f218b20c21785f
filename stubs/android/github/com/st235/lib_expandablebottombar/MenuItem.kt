// Stand-in for com.github.st235:expandablebottombar (not served by any registry here): the item that
// ExpandableBottomBar hands to its onItemSelectedListener, carrying the menu item's id.
package github.com.st235.lib_expandablebottombar

class MenuItem(val id: Int)
