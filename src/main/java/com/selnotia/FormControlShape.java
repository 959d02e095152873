package com.selnotia;

import com.selnotia.biff.ControlObj;
import com.selnotia.biff.RecordHandle;

/**
 * Every accessor casts the record to ControlObj, so calling one on a shape whose record is another
 * class throws ClassCastException.
 */
public class FormControlShape extends ShapeObj
{
    FormControlShape(RecordHandle impl, short type)
    {
        super(impl, type);
    }

    public static final short CheckBox = 11;//复选框
    public static final short ListBox = 18;//列表框控件
    public static final short CombBox = 20;//组合框控件

    /**
     * 设置控件的源数据
     *
     * @param range 单元格
     */
    public void setCellRange(String range)
    {
        ((ControlObj) grObject.getRecord()).setSourceRange(range);
    }

    /**
     * 连接控件结果显示到单元格中
     *
     * @param cell 单元格
     */
    public void setCellLink(String cell)
    {
        ((ControlObj) grObject.getRecord()).setLinkedCell(cell);
    }

    /**
     * 获取 check box r="Check it"、List box=""、 Comb box = ""
     *
     * @return 控件的文本
     */
    public String getText()
    {
        return (grObject.getRecord().getText());
    }

    /**
     * 设置 check box r="Check it"、List box=""、 Comb box = ""
     *
     * @param text "Check it"、""、 ""
     */
    public void setText(String text)
    {
        grObject.getRecord().setText(text);
        grObject.getRecord().textBox.getFormat().setFlags(1);
    }

    /**
     * 获取 check box are "0" = Unchecked, "1" = Checked。
     *
     * @return 0,1
     */
    public int getCheckState()
    {
        return ((ControlObj) grObject.getRecord()).getState().readBoolValue();
    }

    /**
     * 设置 check box are "0" = Unchecked, "1" = Checked。
     *
     * @param state 0,1
     */
    public void setCheckState(int state)
    {
        ((ControlObj) grObject.getRecord()).getState().writeBoolValue((byte) state);
    }

    /**
     * 组合框默认选中行的索引值
     *
     * @return 选中行的索引值
     */
    public int getCombSelIndex()
    {
        // Works only for a control whose state is a ControlObj.ListControlState; any other state
        // class throws ClassCastException.
        return ((ControlObj.ListControlState) (((ControlObj) grObject.getRecord()).getState())).getSelectedIndex();
    }

    /**
     * 设置组合框部件的默认选定行
     *
     * @param index 列表里面的索引值
     */
    public void setCombSelIndex(int index)
    {
        ((ControlObj.ListControlState) (((ControlObj) grObject.getRecord()).getState())).setSelectedIndex(index, false);

    }

    /**
     * 列表框的选择类型
     * @see com.selnotia.biff.ControlObj.ListControlState
     * @return 选择类型
     */
    public int getListBoxSelType(){
        // The possible values are defined in ControlObj.ListControlState.
        return ((ControlObj.ListControlState) (((ControlObj) grObject.getRecord()).getState())).selectionType;
    }

    /**
     * 获取列表框所有item索引是否是被选中的
     *
     * @return 被选中索引与真正索引所处位置相对应
     */
    public boolean[] getListBoxSelection(){
        // Returns the state's own array, not a copy, so writing into it changes the stored
        // selection.
        return ((ControlObj.ListControlState) (((ControlObj) grObject.getRecord()).getState())).selection;
    }

    /**
     * 设置列表框的选择模式和各项的选中状态
     *
     * @param type 选择模式
     * @param selected 各项的选中状态
     */
    public void setListSelection(int type,boolean[] selected){
        ((ControlObj.ListControlState) (((ControlObj) grObject.getRecord()).getState())).setSelection(type, selected);
    }

}
