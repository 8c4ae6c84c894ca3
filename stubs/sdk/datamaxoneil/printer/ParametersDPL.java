// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.printer;

/**
 * Options for an element of a DPL document; the defaults place it as given.
 */
public class ParametersDPL {
}
