package androidx.lifecycle.viewmodel.ktx;

public final class R {

    public final static class id {

        public static final int view_tree_view_model_store_owner = 0x7f09022a;

        private id() {
        }
    }


    private R() {
    }
}
