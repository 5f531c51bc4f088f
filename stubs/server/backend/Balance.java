// Stand-in backend: the requests of the balance screens.
package backend;

class Balance {

    static void register(StubServer s) throws Exception {
    }
}
