/*
 * Shows a picker dialog for choosing a joker. On creation it copies the joker array from Native
 * into BoardViewModel.available, then forwards touch down and up events to the PickerView. A
 * release that yields an index of 0 or more reports that index to the listener and closes the
 * dialog, and cancelling reports -1. The listener must be set before the user touches or cancels,
 * because both paths call it.
 */
package com.minovel.duplikat.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.minovel.duplikat.Native;
import com.minovel.duplikat.R;
import com.minovel.duplikat.custom.BoardViewModel;
import com.minovel.duplikat.custom.Global;
import com.minovel.duplikat.custom.PickerView;

public class JokerFragment extends DialogFragment
{
    private PickerView pickerView;
    private int iCurrent=-1;
    private OnJokerChangedListener listener;

    public void setOnJokerChangedListener(OnJokerChangedListener listener)
    {
        this.listener=listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v=inflater.inflate(R.layout.fragment_joker,container,false);
        Dialog df=getDialog();
        df.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        pickerView=v.findViewById(R.id.pickerView);
        pickerView.iDivisor=5;
        // Fills BoardViewModel.available from index 0 with as many bytes as Native returns.
        byte[] available=Native.receiveData(Global.GET_JOKER_ARRAY);
        System.arraycopy(available,0,BoardViewModel.available,0,available.length);
        View.OnTouchListener onTouchListener=new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int x=(int)event.getX();
                int y=(int)event.getY();
                switch(event.getAction())
                {
                    case(MotionEvent.ACTION_DOWN):
                        pickerView.mouseDown(x, y);
                        break;

                    case(MotionEvent.ACTION_UP):
                        // Calling performClick keeps click handling intact for accessibility
                        // services when a custom touch listener is used.
                        v.performClick(); // Required
                        iCurrent=pickerView.mouseUp(x,y);
                        // A negative result leaves the dialog open for another try.
                        if(iCurrent>=0)
                        {
                            listener.onJokerChanged(iCurrent);
                            getDialog().dismiss();
                        }
                        break;
                }
                return true;
            }
        };

        pickerView.setOnTouchListener(onTouchListener);

        return v;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Cancelling by the back key or by touching outside reports -1, so the listener can tell
        // that no choice was made.
        listener.onJokerChanged(-1);
    }

    public interface OnJokerChangedListener
    {
        void onJokerChanged(int index);
    }
}
