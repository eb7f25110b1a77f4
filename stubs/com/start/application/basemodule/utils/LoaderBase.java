// Stand-in for the maker's splash library, which no registry serves.
package com.start.application.basemodule.utils;

public class LoaderBase {
    public enum ProgressType { MIX }

    public interface IPublicLoaderListener {
        void onLoaderFinished();
    }
}
