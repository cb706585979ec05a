// Stand-in for the outside Google mobile ads SDK: start-up status, one entry per mediation adapter.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
