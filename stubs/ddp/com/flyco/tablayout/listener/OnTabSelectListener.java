// Stand-in for the tab-select listener of the vendored FlycoTabLayout copy (package ddp.com.flyco,
// served by no registry): the two callbacks the module implements.
package ddp.com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
