/*
 * Gathers the integer binding keys of the download package and offers provider lookups for three
 * of them. Each getter asks InjectorRegistry for the provider bound to one key in the given
 * context. DownloadCallbackWorker.getProvider resolves resourceIdF, and DownloadCompleteDispatcher
 * takes its listener set from getCatalystProvider.
 */
package com.facebook.oxygen.appmanager.download;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

public abstract class DownloadModule extends InjectionModule {

    /**
     * Returns whatever InjectorRegistry binds to resourceIdE in the given context.
     */
    public static final Provider getDownloadProvider(
            final InjectionContext injectorLike) {
        return InjectorRegistry.getProvider(
                DownloadResourceIds.resourceIdE, injectorLike, null);
    }

    /**
     * DownloadCompleteDispatcher uses this as its provider of the Set of DownloadCompleteListener,
     * so the binding at resourceIdA must yield that set.
     */
    public static final Provider getCatalystProvider(
            final InjectionContext injectorLike) {
        return InjectorRegistry.getProvider(
                DownloadResourceIds.resourceIdA, injectorLike, null);
    }

    /**
     * Resolves resourceIdD in the same way as the other getters.
     */
    public static final Provider getProgressProvider(
            final InjectionContext injectorLike) {
        return InjectorRegistry.getProvider(
                DownloadResourceIds.resourceIdD, injectorLike, null);
    }

    public static final class DownloadResourceIds {
        public static final int resourceIdA;
        public static final int resourceIdB;
        public static final int resourceIdC;
        public static final int resourceIdD;
        public static final int resourceIdE;
        public static final int resourceIdF;
        public static final int resourceIdG;
        public static final int resourceIdH;
        public static final int resourceIdI;
        public static final int resourceIdJ;
        public static final int resourceIdK;
        public static final int resourceIdL;
        public static final int resourceIdM;
        public static final int resourceIdN;
        public static final int resourceIdO;
        public static final int resourceIdP;
        public static final int resourceIdQ;
        public static final int resourceIdR;
        public static final int resourceIdS;
        public static final int resourceIdT;
        public static final int resourceIdU;
        public static final int resourceIdV;
        public static final int resourceIdW;
        public static final int resourceIdX;
        public static final int resourceIdY;
        public static final int resourceIdZ;
        public static final int resourceIdAa;
        public static final int resourceIdAb;
        public static final int resourceIdAc;
        public static final int resourceIdAd;
        public static final int resourceIdAe;

        static {
            // Every field is a blank final set exactly once in this static initializer. The order
            // of assignment, such as resourceIdF after resourceIdI, has no effect, but each field
            // must be assigned or the class will not compile.
            resourceIdA = BindingKeys.RESOURCE_A_KEY;
            resourceIdB = BindingKeys.DOWNLOAD_FILTERS;
            resourceIdC = BindingKeys.RESOURCE_C_KEY;
            resourceIdD = BindingKeys.RESOURCE_D_KEY;
            resourceIdE = BindingKeys.RESOURCE_E_KEY;
            resourceIdG = BindingKeys.RESOURCE_G_KEY;
            resourceIdH = BindingKeys.RESOURCE_H_KEY;
            resourceIdI = BindingKeys.DOWNLOAD_COMPLETE_NOTIFIER;
            resourceIdF = BindingKeys.DOWNLOAD_CALLBACK_WORKER;
            resourceIdJ = BindingKeys.RESOURCE_J_KEY;
            resourceIdK = BindingKeys.RESOURCE_K_KEY;
            resourceIdL = BindingKeys.RESOURCE_L_KEY;
            resourceIdM = BindingKeys.RESOURCE_M_KEY;
            resourceIdN = BindingKeys.RESOURCE_N_KEY;
            // FILE_DOWNLOADER is the same key that DownloadCallbackWorker, DownloadDebugDumper and
            // DownloadedFileConsistencyChecker read directly from BindingKeys.
            resourceIdO = BindingKeys.FILE_DOWNLOADER;
            resourceIdP = BindingKeys.RESOURCE_P_KEY;
            resourceIdQ = BindingKeys.RESOURCE_Q_KEY;
            resourceIdR = BindingKeys.RESOURCE_R_KEY;
            resourceIdS = BindingKeys.RESOURCE_S_KEY;
            resourceIdT = BindingKeys.RESOURCE_T_KEY;
            resourceIdU = BindingKeys.RESOURCE_U_KEY;
            resourceIdV = BindingKeys.RESOURCE_V_KEY;
            resourceIdW = BindingKeys.RESOURCE_W_KEY;
            resourceIdX = BindingKeys.RESOURCE_X_KEY;
            resourceIdY = BindingKeys.RESOURCE_Y_KEY;
            resourceIdZ = BindingKeys.RESOURCE_Z_KEY;
            resourceIdAa = BindingKeys.RESOURCE_AA_KEY;
            resourceIdAb = BindingKeys.RESOURCE_AB_KEY;
            resourceIdAc = BindingKeys.RESOURCE_AC_KEY;
            resourceIdAd = BindingKeys.RESOURCE_AD_KEY;
            resourceIdAe = BindingKeys.RESOURCE_AE_KEY;
        }
    }
}
