/*
 * Checks every skeggs_ placeholder from start to finish. A harness with collect payout hatches a
 * pet, gives Steve a pig pet and a chicken egg, and places both through menu clicks. After time is
 * advanced, a single papi call expands all the keys. The expected values follow from that state,
 * for example pending=100, which is ten minutes of the chicken's 10 a minute.
 */
package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The placeholders of the generator and the pets. */
class PlaceholderJobsTest {

    @TempDir
    Path dir;

    @Test
    void placeholdersTellGeneratorAndPets() throws IOException {
        // Each key becomes key=%skeggs_key%, so the output pairs every name with its value on one
        // line.
        String keys = "types interval interval_seconds eggs charged slots slots_used slots_free slots_max slots_bought"
                + " income income_raw income_hour pending pending_raw level_chicken count_chicken pets pets_storage"
                + " pets_limit hatchery_slots hatching hatch_ready";
        try (Harness h = PetJobsTest.start(dir, "income:\n  payout: collect\n")) {
            PetJobsTest.hatch(h);
            h.run("console: eggs givepet Steve pig", "console: eggs give Steve chicken", "Steve: /eggs pets", "click Steve inv 1",
                    "Steve: /eggs", "click Steve inv 2", "close Steve", PetJobsTest.PLACE);
            // Advancing and then ticking lets income accrue and the pet work before the
            // placeholders are read.
            h.advance(600);
            h.ticks(20);
            assertEquals("[papi] types=3 interval=1m interval_seconds=60 eggs=1 charged=0 slots=3 slots_used=1 slots_free=2"
                    + " slots_max=21 slots_bought=0 income=10 income_raw=10 income_hour=600 pending=100 pending_raw=100"
                    + " level_chicken=0 count_chicken=1 pets=1 pets_storage=90 pets_limit=2 hatchery_slots=1 hatching=1"
                    + " hatch_ready=1\n", h.run("papi Steve " + Arrays.stream(keys.split(" "))
                    .map(key -> key + "=%skeggs_" + key + "%").collect(Collectors.joining(" "))));
        }
    }
}
