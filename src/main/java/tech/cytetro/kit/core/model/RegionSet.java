/*
 * A HashSet of Region, so regions with the same id and uuid appear only once.
 */
package tech.cytetro.kit.core.model;

import java.util.HashSet;

public class RegionSet extends HashSet<Region> {}
