/*
 * Reads egg types from YAML with EggTypes.read, given the eggs file, the shared charged defaults
 * (or null) and a logger whose warnings are counted. The tests check which types are skipped,
 * which bad values fall back, and how levels change income and cost.
 */
package net.beltaza.eggs;

import static net.beltaza.eggs.Support.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class EggTypesTest {

    /**
     * Of the seven entries only Gold, read as gold, and neg are kept. The second gold, the key
     * with a space, the unknown and air materials, and the plain number are not.
     */
    private static final String EGGS = """
            upgrades:
              max-level: 4
              bonus-per-level: 0.5
              cost-growth: 3
            lore: [global]
            types:
              Gold:
                material: gold_ingot
                name: Gold Egg
                income: 10
                upgrade-cost: 100
                charged:
                  multiplier: 0
                  material: water
                  name: Charged %name%
                  lore: []
              gold:
                material: stone
              bad key:
                material: stone
              nomat:
                material: nothing
              air:
                material: air
              neg:
                material: stone
                income: -5
                upgrade-cost: .nan
                lore: [own]
                charged: yes
              plain: 5
            """;

    /**
     * Shared charged defaults; their multiplier of -1 is refused, like Gold's own 0.
     */
    private static final String CHARGED = "multiplier: -1\nname: Super %name%\nlore: [chg]\nglow: false\n";

    @Test
    void badTypesAreSkippedAndBadValuesReplaced() {
        Logger logger = Support.logger();
        List<String> warnings = Support.warnings(logger);
        EggTypes types = EggTypes.read(yaml(EGGS), yaml(CHARGED), logger);
        assertEquals(List.of("gold", "neg"), types.all().stream().map(EggType::id).toList());
        // Lookup ignores case: GOLD finds gold.
        EggType gold = types.get("GOLD");
        assertEquals(Material.GOLD_INGOT, gold.material());
        EggType neg = types.get("neg");
        // The income of -5 and the upgrade-cost of .nan both fall back to 0.
        assertEquals(0, neg.income());
        assertEquals(0, neg.upgradeCost());
        // A type without its own lore takes the global lore list.
        assertEquals(List.of("global"), types.loreOf(gold));
        assertEquals(List.of("own"), types.loreOf(neg));
        // 4 skipped types, income, upgrade-cost, charged not a section, 2 bad multipliers, charged material
        assertEquals(10, warnings.size(), warnings::toString);
    }

    @Test
    void chargedLookFallsBackPieceByPiece() {
        EggTypes types = EggTypes.read(yaml(EGGS), yaml(CHARGED), Support.logger());
        EggType.Charged gold = types.get("gold").charged();
        // Each part falls back on its own. The multiplier goes to the default, the water material
        // to the type's gold ingot, and the empty lore list to the type's lore. The name keeps its
        // pattern filled with Gold Egg, and glow comes from the shared defaults.
        assertEquals(EggTypes.DEFAULT_CHARGED_MULTIPLIER, gold.multiplier());
        assertEquals(Material.GOLD_INGOT, gold.material());
        assertEquals("Charged Gold Egg", gold.name());
        assertEquals(List.of("global"), gold.lore());
        assertFalse(gold.glow());
        EggType.Charged neg = types.get("neg").charged();
        // neg's charged value is not a section, so the shared defaults apply, and %name% is filled
        // with the id because neg sets no name.
        assertEquals("Super neg", neg.name());
        assertEquals(List.of("chg"), neg.lore());
        // Without shared defaults, the charged look copies the type's name and lore and glows.
        EggType.Charged unset = EggTypes.read(yaml(EGGS), null, Support.logger()).get("neg").charged();
        assertEquals("neg", unset.name());
        assertEquals(List.of("own"), unset.lore());
        assertTrue(unset.glow());
    }

    @Test
    void levelsRaiseIncomeUpToTheMaxAndCostsGrowWithoutCap() {
        EggTypes types = EggTypes.read(yaml(EGGS), null, Support.logger());
        EggType gold = types.get("gold");
        // With a bonus of 0.5 per level and max-level 4, the multiplier is 1 + 0.5 × level, capped
        // at level 4: 1 at level 0, 2 at level 2, and 3 for level 9.
        assertEquals(1, types.multiplier(0));
        assertEquals(2, types.multiplier(2));
        assertEquals(3, types.multiplier(9));
        // At level 2, income is 10 × 2 = 20, and charged it is three times that, 60.
        assertEquals(60, types.income(gold, 2, true));
        assertEquals(20, types.income(gold, 2, false));
        // Cost triples per level even past max-level: 100 × 3^5 = 24,300; a negative level costs
        // the base 100.
        assertEquals(24_300, types.upgradeCost(gold, 5));
        assertEquals(100, types.upgradeCost(gold, -1));
    }

    @Test
    void badUpgradeSettingsSwitchOffOrFlatten() {
        Logger logger = Support.logger();
        List<String> warnings = Support.warnings(logger);
        EggTypes types = EggTypes.read(yaml("""
                upgrades: {max-level: -1, bonus-per-level: -1, cost-growth: 0.5}
                types: {a: {material: stone, upgrade-cost: 10}}
                """), null, logger);
        // A negative max-level switches upgrades off, so the multiplier stays 1 and the cost at
        // level 3 stays the flat 10.
        assertFalse(types.upgrades());
        assertEquals(0, types.maxLevel());
        assertEquals(1, types.multiplier(3));
        assertEquals(10, types.upgradeCost(types.get("a"), 3));
        assertEquals(2, warnings.size(), warnings::toString);
        // With upgrades off the bonus of 1 has no effect; a file without types yields none and
        // adds the third warning.
        EggTypes none = EggTypes.read(yaml("upgrades: {enabled: false, bonus-per-level: 1}"), null, logger);
        assertEquals(1, none.multiplier(3));
        assertEquals(0, none.size());
        assertTrue(warnings.get(2).contains("no egg types"));
    }
}
