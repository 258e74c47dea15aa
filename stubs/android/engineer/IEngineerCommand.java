// Stand-in for the maker's engineer-mode contract: a shell command (its arguments) sent to the engineer-mode app.
package android.engineer;

import android.os.Parcel;
import android.os.Parcelable;

public class IEngineerCommand implements Parcelable {
    private final String[] args;

    public IEngineerCommand(String[] args) {
        this.args = args;
    }

    public String[] getArgs() {
        return args;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(args);
    }

    public static final Creator<IEngineerCommand> CREATOR = new Creator<IEngineerCommand>() {
        @Override
        public IEngineerCommand createFromParcel(Parcel in) {
            return new IEngineerCommand(in.createStringArray());
        }

        @Override
        public IEngineerCommand[] newArray(int size) {
            return new IEngineerCommand[size];
        }
    };
}
