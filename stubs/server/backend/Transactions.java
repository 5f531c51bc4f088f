// Stand-in backend: the requests of the transactions screens.
package backend;

class Transactions {

    static void register(StubServer s) throws Exception {
    }
}
