// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.printer;

/**
 * Options for line-printer (LP) documents; DocumentLP prints with the printer's defaults.
 */
public class ParametersLP {
}
