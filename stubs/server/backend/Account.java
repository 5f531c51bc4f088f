// Stand-in backend: the requests of the account screens.
package backend;

class Account {

    static void register(StubServer s) throws Exception {
    }
}
