// Stand-in for the host server's mission control service: only the members this library calls.
package org.talleto.missioncontrol;

import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;

public interface MissionControlService {

    void importFrom(ImportSettings settings);

    void exportTo(ExportSettings settings);
}
