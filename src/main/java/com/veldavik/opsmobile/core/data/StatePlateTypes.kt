/*
 * An ArrayList of state entries, each carrying its plate types. Every override here only calls the
 * matching ArrayList method, so it behaves the same as the plain list.
 */
package com.veldavik.opsmobile.core.data

class StatePlateTypes : java.util.ArrayList<StatePlateTypesItem>(){
    override fun contains(element: StatePlateTypesItem):  Boolean{
        return super.contains(element)
    }
    override fun indexOf(element: StatePlateTypesItem):  Int{
        return super.indexOf(element)
    }
    override fun lastIndexOf(element: StatePlateTypesItem):  Int{
        return super.lastIndexOf(element)
    }
    override fun remove(element: StatePlateTypesItem):  Boolean{
        return super.remove(element)
    }
    override fun removeAt(index: Int):  StatePlateTypesItem{
        return super.removeAt(index)
    }


}
