// Stand-in for a code protector's loader, whose stub(index) binds natively compiled methods of a
// class. It is served nowhere, and the methods it would bind are written in Kotlin here, so it does
// nothing.
package np.dcc.protect

object EntryPoint {
    @JvmStatic fun stub(index: Int) {}
}
