// Stand-in backend: the requests of the products screens.
package backend;

class Products {

    static void register(StubServer s) throws Exception {
    }
}
