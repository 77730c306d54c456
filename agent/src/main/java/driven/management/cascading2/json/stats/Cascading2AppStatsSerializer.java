package driven.management.cascading2.json.stats;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.json.stats.StatsSerializer;
import driven.management.cascading2.state.AppStats;
import driven.management.meta.ProcessType;
import driven.management.schema.ProcessSchema;

import java.io.IOException;

public class Cascading2AppStatsSerializer extends StatsSerializer<AppStats> {

    @Override
    public Class<AppStats> handledType() {
        return AppStats.class;
    }

    /** This is the sum of the collective stats of all app flows (active and finished)
     * and the given platform stats. Anything need to be adjusted if the counters/stats below are not additive */
    public static DiagnosticStats makeDiagnosticStats(AppStats appStats, DiagnosticStats platformStatsFromStatsProviders) {
        //now add up the stats and counters for all active and finished flows
        DiagnosticStats currentStats = new DiagnosticStats();
        // The collective duration is set from the app's current duration before the flow stats are
        // summed, since addInto never touches it.
        currentStats.setCollectiveDuration( appStats.getCurrentDuration() );

        // Active flows come from a shared static cache; a flow must be removed from it once
        // finished, or its stats would be counted twice with the finished totals.
        for (DiagnosticStats flowStats : Cascading2FlowStatsSerializer.getAllActiveFlowStats() ) {
            currentStats.addInto(flowStats);
        }

        //add in any given platform stats
        if( platformStatsFromStatsProviders != null )
            currentStats.addInto(platformStatsFromStatsProviders);

        //add in the stats of finished flows
        if( appStats.getFinishedFlowStats() != null )
            currentStats.addInto(appStats.getFinishedFlowStats());

        return currentStats;
    }

    @Override
    public void serialize(AppStats appStats, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();

        addHeader(appStats.getID(), jsonGenerator);

        addAppStats(appStats, jsonGenerator);

        addCascadingStats(appStats, jsonGenerator);

        addPlatformStats(appStats, jsonGenerator );

        // The trace getter is called only if it exists, so diagnostics may be null here.
        String[] diagnostics = (String[]) ReflectUtil.invokeInstanceMethodIfExists(appStats, "getThrowableTrace" );
        writeDiagnostics(diagnostics,jsonGenerator);

        jsonGenerator.writeEndObject();
    }

    /** Sums the stats of all active and finished flows and writes them out together with their counters */
    private void addPlatformStats(AppStats appStats, JsonGenerator jsonGenerator)
            throws IOException {
        // No platform stats are given, so the result holds only the active and finished flow
        // stats.
        DiagnosticStats platformStats = makeDiagnosticStats(appStats, null);
        platformStats.finalizeAndWriteToJson(jsonGenerator, true);
    }

    void addAppStats(AppStats appStats, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStringField( ProcessSchema.Process.type, ProcessType.app.toString() );
        jsonGenerator.writeStringField( ProcessSchema.Process.id, appStats.getID() );
        jsonGenerator.writeStringField( ProcessSchema.Process.name, appStats.getName() );
    }
}
